package com.zalriria.common.testutil;

/**
 * Factory for the response objects whose keys Dto names. Its callers only create it.
 */
public class DtoFactory {
}
