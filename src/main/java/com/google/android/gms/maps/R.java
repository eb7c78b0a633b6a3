package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int ambientEnabled = 2130968629;
        public static int backgroundColor = 2130968662;
        public static int cameraBearing = 2130968755;
        public static int cameraMaxZoomPreference = 2130968756;
        public static int cameraMinZoomPreference = 2130968757;
        public static int cameraTargetLat = 2130968758;
        public static int cameraTargetLng = 2130968759;
        public static int cameraTilt = 2130968760;
        public static int cameraZoom = 2130968761;
        public static int latLngBoundsNorthEastLatitude = 2130969270;
        public static int latLngBoundsNorthEastLongitude = 2130969271;
        public static int latLngBoundsSouthWestLatitude = 2130969272;
        public static int latLngBoundsSouthWestLongitude = 2130969273;
        public static int liteMode = 2130969370;
        public static int mapId = 2130969397;
        public static int mapType = 2130969398;
        public static int uiCompass = 2130970068;
        public static int uiMapToolbar = 2130970069;
        public static int uiRotateGestures = 2130970070;
        public static int uiScrollGestures = 2130970071;
        public static int uiScrollGesturesDuringRotateOrZoom = 2130970072;
        public static int uiTiltGestures = 2130970073;
        public static int uiZoomControls = 2130970074;
        public static int uiZoomGestures = 2130970075;
        public static int useViewLifecycle = 2130970082;
        public static int zOrderOnTop = 2130970119;

        private attr() {
        }
    }

    public static final class id {
        public static int hybrid = 2131362196;
        public static int none = 2131362380;
        public static int normal = 2131362381;
        public static int satellite = 2131362538;
        public static int terrain = 2131362648;

        private id() {
        }
    }

    public static final class styleable {
        public static int MapAttrs_ambientEnabled = 0;
        public static int MapAttrs_backgroundColor = 1;
        public static int MapAttrs_cameraBearing = 2;
        public static int MapAttrs_cameraMaxZoomPreference = 3;
        public static int MapAttrs_cameraMinZoomPreference = 4;
        public static int MapAttrs_cameraTargetLat = 5;
        public static int MapAttrs_cameraTargetLng = 6;
        public static int MapAttrs_cameraTilt = 7;
        public static int MapAttrs_cameraZoom = 8;
        public static int MapAttrs_latLngBoundsNorthEastLatitude = 9;
        public static int MapAttrs_latLngBoundsNorthEastLongitude = 10;
        public static int MapAttrs_latLngBoundsSouthWestLatitude = 11;
        public static int MapAttrs_latLngBoundsSouthWestLongitude = 12;
        public static int MapAttrs_liteMode = 13;
        public static int MapAttrs_mapId = 14;
        public static int MapAttrs_mapType = 15;
        public static int MapAttrs_uiCompass = 16;
        public static int MapAttrs_uiMapToolbar = 17;
        public static int MapAttrs_uiRotateGestures = 18;
        public static int MapAttrs_uiScrollGestures = 19;
        public static int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 20;
        public static int MapAttrs_uiTiltGestures = 21;
        public static int MapAttrs_uiZoomControls = 22;
        public static int MapAttrs_uiZoomGestures = 23;
        public static int MapAttrs_useViewLifecycle = 24;
        public static int MapAttrs_zOrderOnTop = 25;
        public static int[] MapAttrs = {
                R.attr.ambientEnabled, R.attr.backgroundColor, R.attr.cameraBearing, R.attr.cameraMaxZoomPreference, R.attr.cameraMinZoomPreference,
                R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.latLngBoundsNorthEastLatitude,
                R.attr.latLngBoundsNorthEastLongitude, R.attr.latLngBoundsSouthWestLatitude, R.attr.latLngBoundsSouthWestLongitude, R.attr.liteMode,
                R.attr.mapId, R.attr.mapType, R.attr.uiCompass, R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures,
                R.attr.uiScrollGesturesDuringRotateOrZoom, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle,
                R.attr.zOrderOnTop
        };

        private styleable() {
        }
    }
}
