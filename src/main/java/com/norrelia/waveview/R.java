package com.norrelia.waveview;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131820584;

        private string() {}
    }

    public static final class attr {
        public static final int waveAmplitude = 2130969138;
        public static final int waveBackgroundColor = 2130969139;
        public static final int waveColor = 2130969140;
        public static final int waveDensity = 2130969141;
        public static final int waveFrequency = 2130969142;
        public static final int waveNumberOfWaves = 2130969143;
        public static final int wavePhaseShift = 2130969144;
        public static final int wavePrimaryLineWidth = 2130969145;
        public static final int waveSecondaryLineWidth = 2130969146;
        public static final int waveXAxisPositionMultiplier = 2130969147;

        private attr() {}
    }

    public static final class styleable {

        public static final int[] WaveView = {
                com.norrelia.waveview.R.attr.waveAmplitude,
                com.norrelia.waveview.R.attr.waveBackgroundColor,
                com.norrelia.waveview.R.attr.waveColor,
                com.norrelia.waveview.R.attr.waveDensity,
                com.norrelia.waveview.R.attr.waveFrequency,
                com.norrelia.waveview.R.attr.waveNumberOfWaves,
                com.norrelia.waveview.R.attr.wavePhaseShift,
                com.norrelia.waveview.R.attr.wavePrimaryLineWidth,
                com.norrelia.waveview.R.attr.waveSecondaryLineWidth,
                com.norrelia.waveview.R.attr.waveXAxisPositionMultiplier
        };

        public static final int WaveView_waveAmplitude = 0;
        public static final int WaveView_waveBackgroundColor = 1;
        public static final int WaveView_waveColor = 2;
        public static final int WaveView_waveDensity = 3;
        public static final int WaveView_waveFrequency = 4;
        public static final int WaveView_waveNumberOfWaves = 5;
        public static final int WaveView_wavePhaseShift = 6;
        public static final int WaveView_wavePrimaryLineWidth = 7;
        public static final int WaveView_waveSecondaryLineWidth = 8;
        public static final int WaveView_waveXAxisPositionMultiplier = 9;

        private styleable() {}
    }
}
