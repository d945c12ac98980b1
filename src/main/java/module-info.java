/**
 * Declares the module's JavaFX, HTTP and Jackson dependencies and opens its package to FXML,
 * Jackson and us.daldatro.util for reflection.
 */
module us.daldatro.dynamiccf {
    requires javafx.controls;
    requires javafx.fxml;
    requires java.desktop;
    requires us.daldatro.util;
    requires java.base;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.annotation;
    requires java.net.http;
    exports us.daldatro.dynamiccf;
    opens us.daldatro.dynamiccf to javafx.fxml, com.fasterxml.jackson.databind, us.daldatro.util;
}
