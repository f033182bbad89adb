/* Stand-in for the OpenSignal SDK's exception (see OpenSignalNdcSdk). */
package com.opensignal.datacollection.exceptions;

public class SdkNotInitialisedException extends Exception {
}
