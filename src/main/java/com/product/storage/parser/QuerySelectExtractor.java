/*
 * Stores a collection name, a Mongo Query and mycatTag for subclasses. exchangeQuery is the
 * overridable step that maps a collection and query to their replacements.
 */
package com.product.storage.parser;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.mongodb.core.query.Query;

/*
 * 查询转换: 缺省时集合名与查询不变
 */
public class QuerySelectExtractor {

    protected String collectionName;

    protected Query query;

    protected String mycatTag;

    public QuerySelectExtractor(String collectionName, Query query, String mycatTag) {
        this.collectionName = collectionName;
        this.query = query;
        this.mycatTag = mycatTag;
    }

    protected Optional<Map.Entry<String, Query>> exchangeQuery(String collectionName, Query query) {
        // Returns the arguments as given and is never empty. SimpleEntry accepts a null name or
        // query.
        return Optional.of(new AbstractMap.SimpleEntry<>(collectionName, query));
    }
}
