package com.callazo.callazo.model;

import java.io.Serializable;

/**
 * The tag of a tag's post list ("tag" object).
 */
public class Tag implements Serializable {

    private static final long serialVersionUID = -1296451062530432187L;
    private String title;

}
