package com.af.v4.system.expression;

import com.af.v4.system.expression.exception.ExplicitException;

import java.lang.reflect.InvocationTargetException;
import java.math.MathContext;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身：代替af-system的表达式语言（不在此处重建），交给Apache Commons JEXL执行。
 * 以$包裹的源码是文本模板，其中的{表达式}按JEXL表达式求值后替换；其余源码作为JEXL脚本执行，返回脚本的值。
 * 脚本中的对象和数组字面量生成JSONObject和JSONArray。
 */
public class Expression {

    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.UNRESTRICTED)
            .arithmetic(new JsonArithmetic(true, null, Integer.MIN_VALUE))
            .create();

    public static Object run(String source, Map<String, Object> params) {
        JexlContext context = new MapContext(params);
        String text = source.trim();
        try {
            if (text.length() > 1 && text.startsWith("$") && text.endsWith("$")) {
                return render(text.substring(1, text.length() - 1), context);
            }
            return ENGINE.createScript(source).execute(context);
        } catch (JexlException.Throw e) {
            // 脚本自己的throw
            throw new ExplicitException(String.valueOf(e.getValue()), 500, e.getMessage());
        } catch (JexlException e) {
            // 脚本所调用的方法抛出的异常原样抛出
            Throwable cause = e;
            while ((cause instanceof JexlException || cause instanceof InvocationTargetException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw e;
        }
    }

    /**
     * 替换模板中的每个{表达式}
     */
    private static String render(String template, JexlContext context) {
        StringBuilder result = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = template.indexOf('{', pos)) != -1) {
            int end = start;
            int depth = 0;
            char quote = 0;
            do {
                char c = template.charAt(end++);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    depth--;
                }
            } while (depth > 0);
            result.append(template, pos, start);
            result.append(ENGINE.createExpression(template.substring(start + 1, end - 1)).evaluate(context));
            pos = end;
        }
        return result.append(template.substring(pos)).toString();
    }

    /**
     * 对象和数组字面量生成JSONObject和JSONArray
     */
    public static class JsonArithmetic extends JexlArithmetic {

        public JsonArithmetic(boolean strict, MathContext context, int scale) {
            super(strict, context, scale);
        }

        @Override
        public MapBuilder mapBuilder(int size, boolean extended) {
            JSONObject map = new JSONObject();
            return new MapBuilder() {
                @Override
                public void put(Object key, Object value) {
                    map.put(String.valueOf(key), value);
                }

                @Override
                public Object create() {
                    return map;
                }
            };
        }

        @Override
        public ArrayBuilder arrayBuilder(int size, boolean extended) {
            JSONArray array = new JSONArray();
            return new ArrayBuilder() {
                @Override
                public void add(Object value) {
                    array.put(value);
                }

                @Override
                public Object create(boolean extended) {
                    return array;
                }
            };
        }
    }
}
