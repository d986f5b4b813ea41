package com.otaliastudios.zoom;

public final class R {
    public static final class styleable {
        /**
         * Styleable attribute ids. Each constant below is the position of one id in this array, used
         * for TypedArray lookups, so the entries and the constants must keep the same order.
         */
        public static final int[] ZoomEngine = new int[]{2130968618, 2130968623, 2130968627, 2130968829, 2130968846, 2130968860, 2130968993, 2130968994, 2130968998, 2130968999, 2130969007, 2130969011, 2130969012, 2130969013, 2130969065, 2130969178, 2130969207, 2130969208, 2130969210, 2130969213, 2130969228};
        public static final int ZoomEngine_alignment = 0;
        public static final int ZoomEngine_allowFlingInOverscroll = 1;
        public static final int ZoomEngine_animationDuration = 2;
        public static final int ZoomEngine_flingEnabled = 3;
        public static final int ZoomEngine_hasClickableChildren = 4;
        public static final int ZoomEngine_horizontalPanEnabled = 5;
        public static final int ZoomEngine_maxZoom = 6;
        public static final int ZoomEngine_maxZoomType = 7;
        public static final int ZoomEngine_minZoom = 8;
        public static final int ZoomEngine_minZoomType = 9;
        public static final int ZoomEngine_oneFingerScrollEnabled = 10;
        public static final int ZoomEngine_overPinchable = 11;
        public static final int ZoomEngine_overScrollHorizontal = 12;
        public static final int ZoomEngine_overScrollVertical = 13;
        public static final int ZoomEngine_scrollEnabled = 14;
        public static final int ZoomEngine_threeFingersScrollEnabled = 15;
        public static final int ZoomEngine_transformation = 16;
        public static final int ZoomEngine_transformationGravity = 17;
        public static final int ZoomEngine_twoFingersScrollEnabled = 18;
        public static final int ZoomEngine_verticalPanEnabled = 19;
        /**
         * The last index, 20, matches the array's 21 entries.
         */
        public static final int ZoomEngine_zoomEnabled = 20;
    }
}
