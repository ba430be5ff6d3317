package com.meltano.eform.formmanage.vo;

/**
 * 表单控件业务对象
 */
public class FormCtrl extends com.meltano.spi.bean.FormCtrl
{

}
