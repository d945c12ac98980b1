// Stand-in for the maker's module us.daldatro.util, holding only what DynamicCF calls.
module us.daldatro.util {
    requires com.fasterxml.jackson.databind;
    exports us.daldatro.util.tools.database;
    exports us.daldatro.util.tools.database.annotations;
}
