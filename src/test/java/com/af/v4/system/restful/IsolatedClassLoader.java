/*
 * Loads project classes itself, so each loader has its own static state, and looks resources up in
 * the given URL before asking the parent.
 */
package com.af.v4.system.restful;

import com.af.v4.system.restful.config.SystemConfig;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * 测试用类加载器：本项目的类由它重新加载，各有一份静态状态；
 * 资源先在给出的目录或jar包中找，用来换一份类路径（含空格的目录、jar包、另一份systemConfig.json）
 */
class IsolatedClassLoader extends URLClassLoader {

    IsolatedClassLoader(URL first) {
        super(new URL[]{first, SystemConfig.class.getProtectionDomain().getCodeSource().getLocation()},
                IsolatedClassLoader.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Every other class, library and JDK alike, comes from the parent as usual.
        if (!name.startsWith("com.af.v4.system.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            // findClass defines the class here even when the parent has already loaded it.
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }
}
