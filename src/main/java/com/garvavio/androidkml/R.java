package com.garvavio.androidkml;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int accent_material_light = 2131099673;

        private color() {
        }
    }
}
