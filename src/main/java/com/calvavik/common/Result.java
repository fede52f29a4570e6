package com.calvavik.common;

public class Result<T> { public int code; public String msg; public T data; }
