package com.melsazo.cs.geo2018;

interface OnAsyncTaskCompleted {
    // Define data you like to return from AsyncTask
    public void onTaskCompleted(String task, String result);
}
