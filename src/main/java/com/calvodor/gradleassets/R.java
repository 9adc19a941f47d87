package com.calvodor.gradleassets;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int notif_icon = 2131165311;
    }
}
