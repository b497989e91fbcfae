package jp.co.cytatra.purchase_library;

public final class R {

    private R() {
    }

}
