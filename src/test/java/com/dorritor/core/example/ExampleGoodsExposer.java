/*
 * REST component at /goods that exposes query, insert, update and delete of ExampleGoods, each
 * delegating to a BaseExposer helper together with the in-memory handler. The notes and samples on
 * @RestComponent appear on the console pages. onDelete is served at /goods/remove rather than
 * under its method name.
 */
package com.dorritor.core.example;

import com.product.model.ServiceResponse;
import com.dorritor.core.annotation.RepositoryRestComponent;
import com.dorritor.core.annotation.RestComponent;
import com.dorritor.core.component.BaseExposer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 示例API组件：商品的增删改查（模块方提供的REST组件的示例）
 */
@Component("goodsExposer")
@RepositoryRestComponent(path = "/goods", collectionResourceRel = "goods")
public class ExampleGoodsExposer extends BaseExposer<ExampleGoods, ExampleGoodsHandler> {

    @Autowired
    private ExampleGoodsHandler handler;

    @Override
    protected String getcollectionName() {
        return "goods";
    }

    /**
     * responseModels lets result fields be listed; paramsSample wraps the bean under its parameter
     * name "goods", as request bodies do.
     */
    @RestComponent(note = "商品查询", rel = "goods", responseModels = ExampleGoods.class, paramsSample = "{\"goods\":{\"goodsCode\":\"G001\"}}")
    public ServiceResponse onQuery(ExampleGoods goods) {
        return query(handler, goods);
    }

    /**
     * Same body shape as the query sample, with the fields an insert needs.
     */
    @RestComponent(note = "商品新增", rel = "goods", paramsSample = "{\"goods\":{\"goodsCode\":\"G001\",\"goodsName\":\"苹果\",\"price\":3.5}}")
    public ServiceResponse onInsert(ExampleGoods goods) {
        return insertWithReturn(handler, goods);
    }

    @RestComponent(note = "商品修改", rel = "goods")
    public ServiceResponse onUpdate(ExampleGoods goods) {
        return updateWithReturn(handler, goods);
    }

    /**
     * path overrides the default, so this method is reached at /goods/remove.
     */
    @RestComponent(note = "商品删除", path = "remove")
    public ServiceResponse onDelete(ExampleGoods goods) {
        return delete(handler, goods);
    }
}
