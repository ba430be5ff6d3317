package com.meltano.eform.formmanage.vo;

/**
 * 表单模板的POJO
 */
public class Eform extends com.meltano.spi.bean.Eform
{

}
