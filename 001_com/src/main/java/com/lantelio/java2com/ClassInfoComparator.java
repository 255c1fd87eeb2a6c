package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders the analysed classes of the name mapping dialog by their Java name.
 */
class ClassInfoComparator implements Comparator
{
    ClassInfoComparator(NameMappingDialog dialog)
    {
    }

    public int compare(Object o1, Object o2)
    {
        return ((ComWrapperGenerator) o1).sourceClass.getName()
            .compareTo(((ComWrapperGenerator) o2).sourceClass.getName());
    }
}
