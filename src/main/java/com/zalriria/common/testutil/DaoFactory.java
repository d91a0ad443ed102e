package com.zalriria.common.testutil;

/**
 * Factory for the data access objects of the test utilities. Its callers only create it.
 */
public class DaoFactory {
}
