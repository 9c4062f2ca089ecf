package com.selnelor.cameralib.utils;

import android.content.Context;

import com.selnelor.cameralib.control.CameraDevice;

import java.io.File;
import java.util.ArrayList;

/**
 * App-wide state: the current camera (present before any connection, re-pointed by setIP), the
 * phone's data folder, and the lists handed between screens.
 */
public class GlobalData {
    public static CameraDevice CAMERA_DEVICE = new CameraDevice("");
    public static String DEFAULTE_IP = "";
    public static File localDataPath;
    private static ArrayList<String> arrayPathlist;
    private static ArrayList<Integer> arrayInt;

    public static void initFileDataPath(Context context) {
        localDataPath = context.getExternalFilesDir(null);
    }

    /** The players here need no native libraries. */
    public static void loadLibrarys() {
    }

    public static ArrayList<String> getArrayPathlist() {
        return arrayPathlist;
    }

    public static void setArrayPathlist(ArrayList<String> list) {
        arrayPathlist = list;
    }

    public static ArrayList<Integer> getArrayInt() {
        return arrayInt;
    }

    public static void setArrayInt(ArrayList<Integer> list) {
        arrayInt = list;
    }
}
