package com.qiniu.pianpian.entity;

/**
 * One of the customer's own cards; kept in a table of its own.
 */
public class MyCard extends Card {

    private static final long serialVersionUID = 1L;
}
