/*
 * Reads one fixed file as UTF-8 through ReadStrFromFile and prints it.
 */
package com.meltano.eform.cachtool;

public class xtmpTest {

	public static void main(String []args){
		String content = ReadStrFromFile.ReadTextFileCont("F:\\workSpace\\jwTest\\WebRoot\\jstst_1\\ext-lang-zh_CN.js", "UTF-8");
		System.out.println(content);
	}
}
