package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int keylines = 2130968871;
        public static int statusBarBackground = 2130969044;
        public static int layout_behavior = 2130968878;
        public static int layout_keyline = 2130968881;
        public static int layout_anchor = 2130968876;
        public static int layout_anchorGravity = 2130968877;
        public static int layout_insetEdge = 2130968880;
        public static int layout_dodgeInsetEdges = 2130968879;
        public static int coordinatorLayoutStyle = 2130968718;

        private attr() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952132;

        private style() {}
    }

    public static final class id {
        public static int none = 2131427668;
        public static int start = 2131427736;
        public static int end = 2131427486;
        public static int top = 2131427771;
        public static int bottom = 2131427412;
        public static int left = 2131427636;
        public static int right = 2131427695;

        private id() {}
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = { 2130968871, 2130969044 };
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
            16842931, 2130968876, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881
        };

        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        private styleable() {}
    }
}
