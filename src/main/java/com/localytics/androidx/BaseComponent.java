/*
 * Shared base for components that hold an app context and a settable config provider delegate.
 */
package com.localytics.androidx;

abstract class BaseComponent {

    protected ConfigProvider delegate;

    protected AppContext core;

    public BaseComponent(AppContext core){
        this.core = core;
    }

    public void setDelegate(ConfigProvider delegate){
        this.delegate = delegate;
    }

}
