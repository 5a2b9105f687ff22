/*
 * Serializable record of three public strings, each starting empty rather than null.
 */
package com.qiniu.pianpian.ui.activity.sendcards;

import java.io.Serializable;

/**
 * 储存拼音的类
 * 
 */
public class SortToken implements Serializable {
    private static final long serialVersionUID = 1L;
    public String simpleSpell ="";
	
	public String wholeSpell="";
	
	public String chName="";

}
