/*
 * Example goods model whose field annotations supply the console's notes, required marks and
 * sample values. Its @OpLog uses goodsId as table key, goodsCode as business key, goodsName and
 * price as logged content, and "goods" as table name. Barcode rows nest as a detail list linked
 * back by goodsId.
 */
package com.dorritor.core.example;

import com.product.model.BaseQueryModel;
import com.dorritor.core.annotation.CreateTime;
import com.dorritor.core.annotation.CreatorName;
import com.dorritor.core.annotation.EditorName;
import com.dorritor.core.annotation.ModelProperty;
import com.dorritor.core.annotation.ModifyTime;
import com.dorritor.core.annotation.OpLog;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 示例模型：商品（模块方提供的模型的示例）
 */
@Data
@EqualsAndHashCode(callSuper = false)
@OpLog(idKey = "goodsId", businessKeys = {"goodsCode"}, contentKeys = {"goodsName", "price"}, collectionName = "goods")
public class ExampleGoods extends BaseQueryModel {

    @ModelProperty(note = "商品ID")
    private Long goodsId;

    // "G001" becomes the goodsCode value in generated sample JSON, and required marks the field as
    // mandatory on the console.
    @ModelProperty(value = "G001", note = "商品编码", required = true)
    private String goodsCode;

    @ModelProperty(note = "商品名称")
    private String goodsName;

    @ModelProperty(note = "价格")
    private Double price;

    @CreatorName
    private String creator;

    @CreateTime
    private Date createDate;

    @EditorName
    private String modifier;

    @ModifyTime
    private Long updateDate;

    private String _flag;

    // A detail list; the print template gives it its own "barcodes" dataset.
    @ModelProperty(note = "条码明细")
    private List<ExampleGoodsBarcode> barcodes;

    /**
     * 从表：商品条码
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    public static class ExampleGoodsBarcode extends BaseQueryModel {
        /**
         * Names goodsId as the field that joins each barcode row to its goods row.
         */
        public static String[] MASTER_SLAVE_KEY = {"goodsId"};

        private Long goodsId;

        @ModelProperty(note = "条码")
        private String barcode;
    }
}
