package com.cytatra.mr_plugin;

public final class R {

    private R() {
    }

}
