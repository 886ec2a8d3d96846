package com.veldatro.pfdallinone.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * File extensions (without the dot) of each type the lists show.
 */
public class MimeUtils {

    public static Set<String> pdfMineTypesSet = new HashSet<>(Arrays.asList("pdf"));
    public static Set<String> wordMineTypesSet = new HashSet<>(Arrays.asList("doc", "docx"));
    public static Set<String> excelMimeTypesSet = new HashSet<>(Arrays.asList("xls", "xlsx"));
    public static Set<String> powerPointMineTypesSet = new HashSet<>(Arrays.asList("ppt", "pptx"));
    public static Set<String> imageMineTypesSet = new HashSet<>(Arrays.asList("jpg", "jpeg", "png"));
}
