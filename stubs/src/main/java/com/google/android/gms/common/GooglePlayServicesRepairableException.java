// Stand-in for Google Play Services' GooglePlayServicesRepairableException (play-services-basement
// is not served): the type the app checks an install failure against. The stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
