/*
 * Checks BaseInvoker's method lookup and its reflective call. getSuperFirstMethod picks one
 * overload by name. invoke fills each declared parameter of the found method from the JSON key
 * with the same name, converted to the declared type. That covers scalars, dates, fastjson objects
 * and arrays, typed lists, beans, and a class built by a registered deserializer.
 */
package com.dorritor.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.core.deserializer.DeserializerConfig;
import com.product.model.ServiceSession;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import lombok.Data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class BaseInvokerTest {

    @Data
    public static class Item {
        private String code;
        private Integer qty;
    }

    /**
     * Special has no setters and only a constructor taking text, so the test has it built by the
     * deserializer registered below.
     */
    public static class Special {
        final String text;

        Special(String text) {
            this.text = text;
        }
    }

    public static class Target {
        public List<Object> call(String s, Integer i, Long l, Date d, JSONObject o, JSONArray a, List<Item> items, Item item, Special special) {
            return Arrays.asList(s, i, l, d, o, a, items, item, special);
        }
    }

    /**
     * run has three overloads and check has two, each mixing a private and a public method.
     */
    public static class Overloads {
        private Object run(String text) {
            return text;
        }

        public Object run(Item item) {
            return item;
        }

        public Object run(ServiceSession session, JSONObject params) {
            return params;
        }

        private Object check(String text) {
            return text;
        }

        public Object check(Item item) {
            return item;
        }
    }

    @Test
    void methodLookupPrefersTheCommonSignatureThenAPublicMethod() {
        BaseInvoker invoker = new BaseInvoker();
        // For run, the (ServiceSession, JSONObject) signature wins over both one-argument
        // overloads. For check, which has no such signature, the public Item overload wins over
        // the private String one.
        assertThat(invoker.getSuperFirstMethod(Overloads.class, "run").getParameterTypes()).containsExactly(ServiceSession.class, JSONObject.class);
        assertThat(invoker.getSuperFirstMethod(Overloads.class, "check").getParameterTypes()).containsExactly(Item.class);
    }

    @Test
    void invokeConvertsEachParameterByItsDeclaredType() throws Exception {
        // The registration goes into the global DeserializerConfig instance, and nothing here
        // removes it afterwards.
        DeserializerConfig.getGlobalInstance().put(Special.class, json -> new Special("by deserializer " + json.getString("text")));
        // The raw values differ from the declared types: "5" becomes Integer 5, 7 becomes 7L, and
        // 1700000000000 becomes a Date from epoch milliseconds.
        JSONObject params = JSON.parseObject("{\"s\":\"x\",\"i\":\"5\",\"l\":7,\"d\":1700000000000,\"o\":{\"k\":1},\"a\":[1,2],"
                + "\"items\":[{\"code\":\"A\",\"qty\":2}],\"item\":{\"code\":\"B\"},\"special\":{\"text\":\"t\"}}");
        @SuppressWarnings("unchecked")
        List<Object> args = (List<Object>) new BaseInvoker().invoke(new Target(), "call", params);

        assertThat(args.subList(0, 6)).containsExactly("x", 5, 7L, new Date(1700000000000L), JSON.parseObject("{\"k\":1}"), JSON.parseArray("[1,2]"));
        assertThat(args.get(6)).asList().singleElement().isInstanceOf(Item.class).hasFieldOrPropertyWithValue("code", "A").hasFieldOrPropertyWithValue("qty", 2);
        assertThat(args.get(7)).isInstanceOf(Item.class).hasFieldOrPropertyWithValue("code", "B");
        assertThat(((Special) args.get(8)).text).isEqualTo("by deserializer t");

        // An unknown method name throws, and the message names the target's simple class name and
        // the missing method.
        assertThatThrownBy(() -> new BaseInvoker().invoke(new Target(), "nope", params)).hasMessage("组件【Target】中未找到方法【nope】");
    }
}
