package com.dorroto.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_remote_session = 2131492893;
        private layout() {}
    }

    public static final class id {
        public static int btnConnect = 2131296345;
        public static int btnDisconnect = 2131296348;
        public static int btnHideBar = 2131296349;
        public static int btnKeyboard = 2131296350;
        public static int btnModeToggle = 2131296351;
        public static int btnPair = 2131296352;
        public static int btnQuality = 2131296353;
        public static int btnRightClick = 2131296354;
        public static int btnRotate = 2131296355;
        public static int btnScanQr = 2131296356;
        public static int btnScreenSelect = 2131296357;
        public static int btnSendBackspace = 2131296358;
        public static int btnSendEnter = 2131296359;
        public static int btnSendText = 2131296360;
        public static int btnShowBar = 2131296361;
        public static int btnSpecialKeys = 2131296362;
        public static int btnTestConn = 2131296363;
        public static int btnUnpair = 2131296364;
        public static int btnZoomIn = 2131296365;
        public static int btnZoomOut = 2131296366;
        public static int etMasterPassword = 2131296436;
        public static int etPairingCode = 2131296437;
        public static int etServerUrl = 2131296438;
        public static int etTypeText = 2131296439;
        public static int layoutKeyboardBar = 2131296492;
        public static int layoutPairingSection = 2131296493;
        public static int remoteDesktopView = 2131296613;
        public static int swKeyboardEnabled = 2131296677;
        public static int swLandscape = 2131296678;
        public static int swMouseDefault = 2131296679;
        public static int swTouchEnabled = 2131296680;
        public static int tvDeviceId = 2131296731;
        public static int tvDiagLog = 2131296732;
        public static int tvStatusBanner = 2131296733;
        public static int tvTrustStatus = 2131296734;
        public static int tvVpnStatus = 2131296735;
        public static int btnCopyLog = 2131296346;
        public static int btnClearLog = 2131296344;
        public static int btnCopyUrl = 2131296347;
        public static int topToolbarScroll = 2131296718;
        private id() {}
    }

    public static final class drawable {
        public static int bg_gold_black_gradient = 2131230841;
        public static int ic_brand_logo = 2131230858;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }
}
