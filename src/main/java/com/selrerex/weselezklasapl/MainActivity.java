/*
 * The app's launch activity; Capacitor's BridgeActivity hosts the web UI unchanged.
 */
package com.selrerex.weselezklasapl;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
