/*
 * Binder handed out by MMService that gives the client an MMFactory.
 */
package ru.seltano.mm.service;

import android.os.Binder;

public class MMBinder extends Binder {
    MMFactory factory = new MMFactory();

    public MMFactory getFactory() {
        return factory;
    }
}
