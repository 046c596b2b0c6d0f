package ru.seltano.mm.logic;

public interface Watcher {
    void pass(Object component, int requestCode, String errorMessage);
}
