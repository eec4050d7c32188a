package com.belrito.xsi;

/**
 * Declaration for resources used within the app.
 */
public final class R {
    /**
     * Style resources
     */
    public static final class style {

        /** Default theme for the app */
        public static final int AppBaseTheme = 2131231042;
        /** Default theme override */
        public static final int AppTheme = 2131231043;

    }

    /**
     * Layout resources
     */
    public static final class layout {

        /** Main layout for the app */
        public static final int activity_main = 2130903067;
        /** Layout for a list row */
        public static final int row = 2130903200;

    }

    /**
     * Id resources
     */
    public static final class id {
        /** Select all button */
        public static final int btnSelectAll = 2131296399;
        /** Select none button */
        public static final int btnSelectNone = 2131296400;
        /** Run selected button */
        public static final int btnRunSelected = 2131296401;
        /** btnDone button */
        public static final int btnDone = 2131296402;
        /** List view */
        public static final int listView1 = 2131296403;
        /** Scroll view */
        public static final int scrollView1 = 2131296404;
        /** Text view */
        public static final int textView1 = 2131296405;
        /** Checkbox */
        public static final int checkBox1 = 2131296914;
        /** Buttons */
        public static final int buttons = 2131296398;
    }

    /**
     * Drawable resources
     */
    public static final class drawable {

        /** Default drawable resource */
        public static final int ic_launcher = 2130837895;

    }

    /**
     * Dimension resources.
     */
    public static final class dimen {

        /** Default screen margins */
        public static final int activity_horizontal_margin = 2131558498;
        /** Default screen margins */
        public static final int activity_vertical_margin = 2131558499;

    }

}
