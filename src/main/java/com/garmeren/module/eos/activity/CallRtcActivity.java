package com.garmeren.module.eos.activity;

/**
 * The running two-user call, as the call's floating window reopens it.
 */
public class CallRtcActivity extends InviteCallRtcActivity {
}
