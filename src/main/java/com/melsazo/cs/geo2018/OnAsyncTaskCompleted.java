package com.melsazo.cs.geo2018;

interface OnAsyncTaskCompleted {
    // Define data you like to return from AysncTask
    public void onTaskCompleted(String response, String receiveFile);
}
