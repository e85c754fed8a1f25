package app.hce.protocol;

public class ClassNames {
    public static String getName(Class<?> clazz) {
        return clazz.getSimpleName();
    }
}
