// Stand-in for Huawei hmf Tasks under the shrunk name the SDK calls (i.a = Tasks.await), not the real library.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;

public final class i {
    private i() {}

    public static <T> T a(Task<T> task) throws ExecutionException, InterruptedException {
        return Tasks.await(task);
    }
}
