/*
 * Five public static sets of lowercase extensions; a contains check is case-sensitive, so a caller
 * must lowercase an extension such as "PDF" before it can match.
 */
package com.veldatro.pfdallinone.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * File extensions (without the dot) of each type the lists show.
 */
public class MimeUtils {

    public static Set<String> pdfMimeTypesSet = new HashSet<>(Arrays.asList("pdf"));
    public static Set<String> wordMimeTypesSet = new HashSet<>(Arrays.asList("doc", "docx"));
    public static Set<String> excelMimeTypesSet = new HashSet<>(Arrays.asList("xls", "xlsx"));
    public static Set<String> powerPointMimeTypesSet = new HashSet<>(Arrays.asList("ppt", "pptx"));
    public static Set<String> imageMimeTypesSet = new HashSet<>(Arrays.asList("jpg", "jpeg", "png"));
}
