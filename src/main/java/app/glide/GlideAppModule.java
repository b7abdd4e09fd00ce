/*
 * Subclasses y.a_2. c returns false. b hands the given registry a 24 MiB value (25,165,824 bytes)
 * through h_2 and j_2, two g_2 objects, an f_2 or l.g_2 object chosen by external storage state,
 * and two objects built by a_2 whose error callbacks log each throwable through AppLog.
 */
package app.glide;

import a0.g_2;

import app.log.AppLog;

import android.content.Context;
import android.os.Environment;

import j.i_2;

import k.j_2;

import l.f_2;
import l.h_2;

import app.system.a_2;

public class GlideAppModule extends y.a_2 {

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public void b(Context context, d.f_2 registry) {
        long defaultMemoryCacheSize = 24 * 1024 * 1024L; // 设置Glide所占用的内存数
        registry.f(new h_2(defaultMemoryCacheSize));
        registry.b(new j_2(defaultMemoryCacheSize));
        registry.c(new g_2().n(i_2.c));
        // When external storage is not mounted, l.g_2 is used in place of f_2. Both get the same
        // name and 1,073,741,824 bytes (1 GiB).
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            registry.d(new f_2(context, "glide4.8", 1024 * 1024 * 1024)); // 设置Glide磁盘缓存数
        } else {
            registry.d(new l.g_2(context, "glide4.8", 1024 * 1024 * 1024)); // 设置Glide磁盘缓存数
        }
        registry.c(new g_2().s(g.b.PREFER_ARGB_8888));
        registry.h(a_2.g(1, "glide", new a_2.b() {
            @Override
            public void a(Throwable throwable) {
                AppLog.logException(throwable);
            }
        }));
        registry.e(a_2.e(2, "glide", new a_2.b() {
            @Override
            public void a(Throwable throwable) {
                AppLog.logException(throwable);
            }
        }));
    }
}
