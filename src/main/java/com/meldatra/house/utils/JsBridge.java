/*
 * Runs a JavaScript calculation in Rhino and maps its result to a CalculatorResult. calculator
 * evaluates the script, then turns the params into a JS object by serializing them with fastjson
 * and parsing the result with NativeJSON. It then calls the script's global calculator function
 * and converts the return value back through another JSON round-trip.
 */
package com.meldatra.house.utils;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.hack.Hack;
import com.meldatra.house.entity.js.CalculatorParams;
import com.meldatra.house.entity.js.CalculatorResult;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class JsBridge {
    private static final String TAG = JsBridge.class.getSimpleName();

    public JsBridge() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    @Nullable
    public static CalculatorResult calculator(@NonNull String script, CalculatorParams params) {
        // Context.enter binds a Rhino context to the current thread; the Context.exit in the
        // finally block pairs with it on every path, including the early null return.
        Context rhino = Context.enter();
        // Level -1 runs scripts in Rhino's interpreter instead of compiling them to JVM bytecode,
        // which Android cannot load.
        rhino.setOptimizationLevel(-1);
        Scriptable scope = rhino.initStandardObjects();
        try {
            rhino.evaluateString(scope, script, "app", 0, null);
            String paramsString = JSON.toJSONString(params);
            Object jsParams = NativeJSON.parse(rhino, scope, paramsString,
                    new NullCallable());
            // The script must define a global function named calculator; otherwise the result is
            // null, as for a RhinoException.
            Object function = scope.get("calculator", scope);
            if (!(function instanceof Function)) {
                return null;
            }
            Object result = ((Function) function).call(rhino, scope, scope, new Object[]{jsParams});
            // The field names in this JSON must match CalculatorResult for fastjson to fill it.
            String resultString = JSON.toJSONString(result);
            return JSON.parseObject(resultString, CalculatorResult.class);
        } catch (RhinoException e) {
            return null;
        } finally {
            Context.exit();
        }
    }

    private static String makeRhinoExceptionString(RhinoException e) {
        return "js解析错误" + "\n"
                + "lineNumber: " + e.lineNumber() + "\n"
                + "columnNumber: " + e.columnNumber() + "\n"
                + "lineSource: " + e.lineSource() + "\n"
                + "errorMessage: " + e.getMessage();
    }

    /**
     * JSON解析的reviver, 原样返回值.
     */
    private static class NullCallable implements Callable {
        private NullCallable() {
            if (Build.VERSION.SDK_INT < 21) {
                try {
                    System.out.println(Hack.class);
                } catch (Throwable e) {}
            }
        }

        @Override
        public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] objects) {
            // Rhino calls the reviver with the key and the value as its two arguments, so index 1
            // is the value and every parsed value is kept.
            return objects[1];
        }
    }
}
