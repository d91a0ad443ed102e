package com.zalriria.common.ipc;

/**
 * Declares no members and carries no state or behavior.
 */
public class IpcSender {

} // END CLASS DEFINITION IpcSender
