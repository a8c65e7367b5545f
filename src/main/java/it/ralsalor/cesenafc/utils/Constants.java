package it.ralsalor.cesenafc.utils;

public class Constants {
    // false: the fans' app; true would turn it into the merchants' POS app
    public static final boolean POS_IS_ENABLED = false;
}
