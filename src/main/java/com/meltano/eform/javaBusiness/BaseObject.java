/*
 * Holds no state or behaviour; subclasses need only this public constructor.
 */
package com.meltano.eform.javaBusiness;

/**
 * <p>Description: 后台JAVA代码(com.meltano.eform.javaCodeBusiness.*)生成类的基类，由RunTime以无参构造实例化</p>
 */
public class BaseObject {
	public BaseObject() {
	}
}
