// Stand-in for the device-id (OAID) SDK: supplies the ids.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    String getOAID();
}
