package com.syvonix.lib.applet.sdk.api

/**
 * Host hook for the applets' network configuration; built by class name with a no-arg
 * constructor.
 */
interface IAppletNetWorkConfigHandler
