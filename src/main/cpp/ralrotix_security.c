/* placeholder, replaced by the native-library work */
