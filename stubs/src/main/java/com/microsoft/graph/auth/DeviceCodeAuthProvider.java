// Stand-in for com.microsoft.graph.auth.DeviceCodeAuthProvider, which no served Graph artifact holds.
package com.microsoft.graph.auth;

public class DeviceCodeAuthProvider {
}
