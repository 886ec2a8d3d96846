/*
 * Stand-in for the MuPDF viewer library's copy of Android's AsyncTask.
 */
package com.artifex.mupdflib;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {}
