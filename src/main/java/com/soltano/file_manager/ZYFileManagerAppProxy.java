/*
 * Implements the uni-app hook proxy with both process-start hooks left empty, so application
 * startup runs nothing extra.
 */
package com.soltano.file_manager;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class ZYFileManagerAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application){
    }


    @Override
    public void onSubProcessCreate(Application application) {

    }
}
