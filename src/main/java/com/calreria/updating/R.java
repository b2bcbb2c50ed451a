package com.calreria.updating;

// Resource handles used by this fixed screen.
public final class R {

    private R() {
    }

    // Colors.
    public static final class color {
        public static int ic_launcher_background = 0x7f010000;

        private color() {
        }
    }

    // Drawables.
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f020000;
        public static int mixette_logo = 0x7f020001;

        private drawable() {
        }
    }

    // Launcher icon entry.
    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }
}
