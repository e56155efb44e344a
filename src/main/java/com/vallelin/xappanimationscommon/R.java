package com.vallelin.xappanimationscommon;

public final class R {
    public static final class styleable {
        public static final int LinWaves_primarySolidColor = 0x00000000;
        public static final int LinWaves_gradientColors = 0x00000001;
        public static final int LinWaves_finiteLength = 0x00000002;
        public static final int LinWaves_drawSecondary = 0x00000003;
        public static final int LinWaves_style = 0x00000004;
        public static final int[] LinWaves = {
                0x7f010127, 0x7f010128, 0x7f010129, 0x7f01012a,
                0x7f01012b
        };
        public static final int ThreadedView_transparent = 0x00000000;
        public static final int[] ThreadedView = {
                0x7f01019f
        };
    }
}
