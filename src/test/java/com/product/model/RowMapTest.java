/*
 * Checks that RowMap equals a plain map by content, regardless of key order or the boxed number
 * type. Also checks the fixed code and message NotDataRuntimeException carries.
 */
package com.product.model;

import com.product.exception.NotDataRuntimeException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RowMapTest {

    @Test
    void rowsEqualByContentWhateverTheKeyOrder() {
        RowMap row = new RowMap();
        row.put("a", "x");
        row.put("b", 1);
        Map<String, Object> other = new LinkedHashMap<>();
        other.put("b", 1L);
        other.put("a", "x");
        // Integer 1 and Long 1 differ for a plain map; the rows' content is the same
        assertThat(row.equals(other)).isTrue();
        // Changing the value to 2L breaks equality, so numbers are compared by value, not merely
        // by key presence.
        other.put("b", 2L);
        assertThat(row.equals(other)).isFalse();
    }

    @Test
    void notDataRuntimeExceptionCarriesMessage10003() {
        // The no-argument constructor sets code 10003 and its message by itself.
        NotDataRuntimeException e = new NotDataRuntimeException();
        assertThat(e.getCode()).isEqualTo("10003");
        assertThat(e.getMessage()).isEqualTo("没有查询到数据");
    }
}
