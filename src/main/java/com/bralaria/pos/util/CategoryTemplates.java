/*
 * Holds a fixed catalogue of shop-type category presets and turns a chosen preset into
 * ready-to-save Category objects. all() builds a fresh ordered map from identifier to Template,
 * each Template holding a display name, a description and an ordered list of Entry rows with three
 * names and a hex color. toCategories takes one of those Templates and copies each Entry into a
 * new active Category, numbering sort orders upward from a caller-given start. Nothing is cached
 * or shared between calls, and this class never saves the result.
 */
package com.bralaria.pos.util;

import com.bralaria.pos.model.Category;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pre-built category templates for common shop types.
 * Each template contains categories with trilingual names and color codes.
 */
public final class CategoryTemplates {

    /**
     * Private constructor with no body, so the class is only used through its static methods and
     * cannot be instantiated from outside.
     */
    private CategoryTemplates() {}

    /**
     * One category row; toCategories copies en, sd, ur and color into setNameEn, setNameSd,
     * setNameUr and setColorHex respectively, with no trimming or checking, so color must already
     * be in the "#RRGGBB" form used throughout all().
     */
    public record Entry(String en, String sd, String ur, String color) {}
    /**
     * The entries list built with List.of in all() is unmodifiable and rejects null elements, so
     * the list order written below is exactly the order toCategories assigns sort numbers in.
     */
    public record Template(String name, String description, List<Entry> entries) {}

    /** All available templates keyed by identifier */
    public static Map<String, Template> all() {
        // LinkedHashMap keeps insertion order, so iterating the result yields the ten templates in
        // the order they are put below, agriculture first and restaurant last; a new map and new
        // Template objects are built on every call, so a caller changing the map does not affect
        // later calls.
        Map<String, Template> map = new LinkedHashMap<>();

        // Each template's list ends with an "Other" entry as a catch-all; keys must be unique,
        // since a second put with the same key would silently replace the earlier template.
        map.put("agriculture", new Template(
                "Agriculture / Agri Shop",
                "Fertilizers, pesticides, seeds, farm tools, irrigation, animal feed",
                List.of(
                        new Entry("Fertilizers",    "کھاد",                "کھاد",                "#27AE60"),
                        new Entry("Pesticides",     "ڪيڙا مار دوا",       "کیڑے مار دوا",       "#E74C3C"),
                        new Entry("Herbicides",     "گاه مار دوا",        "جڑی بوٹی مار",       "#F39C12"),
                        new Entry("Seeds",          "ٻج",                 "بیج",                 "#8E44AD"),
                        new Entry("Farm Tools",     "زرعي اوزار",         "زرعی آلات",          "#2980B9"),
                        new Entry("Irrigation",     "آبپاشي",             "آبپاشی",             "#16A085"),
                        new Entry("Animal Feed",    "جانورن جو کاڌو",     "جانوروں کا چارہ",     "#D35400"),
                        new Entry("Other",          "ٻيو",                "دیگر",                "#7F8C8D")
                )
        ));

        // Grocery has ten entries, the most of any template; toCategories(grocery, 1) would give
        // sort orders 1 through 10.
        map.put("grocery", new Template(
                "Grocery / General Store",
                "Daily essentials, beverages, snacks, dairy, household, personal care",
                List.of(
                        new Entry("Staples & Grains",   "اناج",             "اناج و غلہ",        "#27AE60"),
                        new Entry("Cooking Oil & Ghee", "تيل ۽ گهي",       "تیل و گھی",         "#F39C12"),
                        new Entry("Spices & Masala",    "مصالحا",           "مصالحے",            "#E74C3C"),
                        new Entry("Beverages",          "مشروبات",          "مشروبات",           "#2980B9"),
                        new Entry("Snacks & Biscuits",  "ناشتو",            "ناشتہ و بسکٹ",     "#8E44AD"),
                        new Entry("Dairy & Frozen",     "دودھ ۽ منجمد",    "دودھ و فروزن",      "#16A085"),
                        new Entry("Household",          "گهريلو سامان",     "گھریلو سامان",      "#34495E"),
                        new Entry("Personal Care",      "ذاتي ضرورتون",    "ذاتی نگہداشت",      "#E67E22"),
                        new Entry("Baby & Kids",        "ٻارن جو سامان",    "بچوں کا سامان",      "#9B59B6"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // "Accessories" also appears in the clothing template; applying both templates creates two
        // categories with that English name, because toCategories does no duplicate checking.
        map.put("electronics", new Template(
                "Electronics & Mobile",
                "Phones, accessories, chargers, audio, computer peripherals, repair parts",
                List.of(
                        new Entry("Mobile Phones",      "موبائل فون",        "موبائل فون",        "#2980B9"),
                        new Entry("Accessories",        "لوازمات",           "لوازمات",            "#E67E22"),
                        new Entry("Chargers & Cables",  "چارجر ۽ ڪيبل",    "چارجر و کیبل",      "#27AE60"),
                        new Entry("Audio & Speakers",   "آڊيو ۽ اسپيڪر",   "آڈیو و اسپیکر",     "#8E44AD"),
                        new Entry("Computer Parts",     "ڪمپيوٽر پارٽس",    "کمپیوٹر پارٹس",     "#E74C3C"),
                        new Entry("Repair Parts",       "مرمت جا حصا",      "مرمت کے پرزے",       "#F39C12"),
                        new Entry("Power Banks",        "پاور بينڪ",        "پاور بینک",          "#16A085"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // Eight entries, so a start of 0 gives sort orders 0 through 7.
        map.put("clothing", new Template(
                "Clothing & Garments",
                "Men's, women's, kids, footwear, fabric, accessories",
                List.of(
                        new Entry("Men's Wear",         "مردن جا ڪپڙا",     "مردانہ لباس",      "#2980B9"),
                        new Entry("Women's Wear",       "عورتن جا ڪپڙا",    "خواتین لباس",       "#E74C3C"),
                        new Entry("Kids Wear",          "ٻارن جا ڪپڙا",     "بچوں کے کپڑے",     "#9B59B6"),
                        new Entry("Footwear",           "جوتا",             "جوتے",               "#D35400"),
                        new Entry("Fabric & Cloth",     "ڪپڙو",            "کپڑا",              "#27AE60"),
                        new Entry("Accessories",        "لوازمات",          "لوازمات",            "#F39C12"),
                        new Entry("Undergarments",      "اندروني ڪپڙا",    "زیر جامہ",          "#34495E"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // The "Surgical & First Aid" and "Vitamins & Supplements" strings are longer than the
        // column alignment, which only affects layout, not the stored values.
        map.put("pharmacy", new Template(
                "Pharmacy / Medical Store",
                "Medicines, OTC drugs, surgical, baby care, cosmetics, health devices",
                List.of(
                        new Entry("Prescription Drugs",  "نسخي جون دوائون",  "نسخے کی دوائیں",  "#E74C3C"),
                        new Entry("OTC Medicines",       "عام دوائون",        "عام دوائیں",       "#27AE60"),
                        new Entry("Surgical & First Aid","سرجيڪل سامان",    "سرجیکل سامان",    "#2980B9"),
                        new Entry("Baby Care",           "ٻارن جي سنڀال",   "بچوں کی دیکھ بھال", "#9B59B6"),
                        new Entry("Cosmetics & Skin",    "خوبصورتي",         "کاسمیٹکس",          "#E67E22"),
                        new Entry("Vitamins & Supplements","وٽامن",          "وٹامن و سپلیمنٹ",  "#F39C12"),
                        new Entry("Health Devices",      "صحت جا آلا",      "صحت کے آلات",       "#16A085"),
                        new Entry("Other",               "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // Nine entries; "Other" here uses "#95A5A6" while "#7F8C8D", the "Other" color in the
        // other templates, is on "Cement & Sand" in this list.
        map.put("hardware", new Template(
                "Hardware & Building Material",
                "Cement, paint, plumbing, electrical, tools, sanitary, steel",
                List.of(
                        new Entry("Cement & Sand",      "سيمينٽ ۽ ريت",     "سیمنٹ و ریت",      "#7F8C8D"),
                        new Entry("Paint & Chemicals",  "پينٽ ۽ ڪيميڪل",   "پینٹ و کیمیکل",    "#3498DB"),
                        new Entry("Plumbing",           "پلمبنگ",           "پلمبنگ",            "#2980B9"),
                        new Entry("Electrical",         "بجلي جو سامان",    "بجلی کا سامان",      "#F39C12"),
                        new Entry("Hand & Power Tools", "اوزار",            "اوزار",              "#E74C3C"),
                        new Entry("Sanitary",           "سينيٽري",          "سینیٹری",            "#16A085"),
                        new Entry("Steel & Iron",       "لوهو ۽ اسٽيل",   "لوہا و اسٹیل",       "#34495E"),
                        new Entry("Wood & Timber",      "ڪاٺ",             "لکڑی",              "#D35400"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#95A5A6")
                )
        ));

        // "Electrical" also exists in the hardware template, so combining these two templates
        // yields duplicate English names with different colors and other-language names.
        map.put("auto_parts", new Template(
                "Auto Parts & Accessories",
                "Engine parts, filters, brakes, body parts, oils, tires, electrical",
                List.of(
                        new Entry("Engine Parts",       "انجڻ پارٽس",       "انجن پارٹس",        "#E74C3C"),
                        new Entry("Filters & Belts",    "فلٽر ۽ بيلٽ",     "فلٹر و بیلٹ",       "#F39C12"),
                        new Entry("Brakes & Clutch",    "بريڪ ۽ ڪلچ",      "بریک و کلچ",        "#2980B9"),
                        new Entry("Body Parts",         "باڊي پارٽس",       "باڈی پارٹس",        "#34495E"),
                        new Entry("Oils & Lubricants",  "تيل ۽ لوبريڪنٽ",   "آئل و لوبریکنٹ",    "#27AE60"),
                        new Entry("Tires & Tubes",      "ٽائر ۽ ٽيوب",      "ٹائر و ٹیوب",       "#8E44AD"),
                        new Entry("Electrical",         "بجلي جا حصا",      "الیکٹریکل",         "#E67E22"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // Stationery has seven entries, the fewest; toCategories(stationery, 5) numbers them 5
        // through 11.
        map.put("stationery", new Template(
                "Stationery & Books",
                "Notebooks, pens, office supplies, school items, art supplies, printing",
                List.of(
                        new Entry("Notebooks & Paper",  "ڪاپيون ۽ ڪاغذ",   "کاپیاں و کاغذ",    "#2980B9"),
                        new Entry("Pens & Pencils",     "قلم ۽ پنسل",      "قلم و پنسل",        "#E74C3C"),
                        new Entry("Office Supplies",    "آفيس سامان",       "آفس سامان",          "#34495E"),
                        new Entry("School Bags",        "اسڪول بيگ",       "اسکول بیگ",         "#8E44AD"),
                        new Entry("Art & Craft",        "آرٽ ۽ ڪرافٽ",     "آرٹ و کرافٹ",        "#F39C12"),
                        new Entry("Printing & Ink",     "پرنٽنگ ۽ سياهي",  "پرنٹنگ و سیاہی",    "#27AE60"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // Uses "#E67E22" for Skincare, the same color pharmacy gives "Cosmetics & Skin"; colors
        // repeat across templates and are not unique keys.
        map.put("cosmetics", new Template(
                "Cosmetics & Beauty",
                "Skincare, makeup, hair care, fragrance, nail care, beauty tools",
                List.of(
                        new Entry("Skincare",           "چمڙي جي سنڀال",   "جلد کی دیکھ بھال",  "#E67E22"),
                        new Entry("Makeup",             "ميڪ اپ",           "میک اپ",             "#E74C3C"),
                        new Entry("Hair Care",          "وارن جي سنڀال",   "بالوں کی دیکھ بھال", "#8E44AD"),
                        new Entry("Fragrance",          "خوشبو",            "خوشبو",              "#F39C12"),
                        new Entry("Nail Care",          "نهن جي سنڀال",   "ناخن کی دیکھ بھال",  "#2980B9"),
                        new Entry("Beauty Tools",       "خوبصورتي اوزار",   "خوبصورتی آلات",     "#27AE60"),
                        new Entry("Men's Grooming",     "مردن جي سنڀال",   "مردانہ آرائش",     "#34495E"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // "Beverages" and the "Spices" other-language names match the grocery template, so
        // applying both again gives duplicate categories.
        map.put("restaurant", new Template(
                "Restaurant / Food Business",
                "Raw materials, beverages, packaging, spices, dairy, bakery, disposables",
                List.of(
                        new Entry("Raw Materials",      "خام مال",          "خام مال",            "#27AE60"),
                        new Entry("Spices & Seasoning", "مصالحا",           "مصالحے",             "#E74C3C"),
                        new Entry("Beverages",          "مشروبات",          "مشروبات",            "#2980B9"),
                        new Entry("Dairy & Eggs",       "دودھ ۽ آنڊا",     "دودھ و انڈے",       "#F39C12"),
                        new Entry("Bakery Items",       "بيڪري",            "بیکری",              "#D35400"),
                        new Entry("Packaging",          "پيڪنگ",           "پیکنگ",              "#34495E"),
                        new Entry("Disposables",        "يڪ وقتي سامان",   "ڈسپوزایبل",          "#16A085"),
                        new Entry("Other",              "ٻيو",              "دیگر",               "#7F8C8D")
                )
        ));

        // Returned map is a mutable LinkedHashMap the caller owns; looking up an unknown
        // identifier with get yields null, which toCategories cannot accept.
        return map;
    }

    /** Convert a template's entries to new Category objects (unsaved) */
    public static List<Category> toCategories(Template template, int sortOrderStart) {
        // Mutable ArrayList with one Category per Entry, in entry order, so an empty entries list
        // gives an empty list.
        List<Category> list = new ArrayList<>();
        // Sort numbers run consecutively from sortOrderStart; a caller appending to existing
        // categories would pass one past its current highest order to avoid collisions, and a
        // start near Integer.MAX_VALUE would wrap to negative numbers.
        int order = sortOrderStart;
        // A null template throws NullPointerException here when entries() is called.
        for (Entry e : template.entries()) {
            // A new object per entry with no identifier set here; persisting is left to the
            // caller, matching the "unsaved" note above.
            Category c = new Category();
            c.setNameEn(e.en());
            c.setNameSd(e.sd());
            c.setNameUr(e.ur());
            c.setColorHex(e.color());
            // Every generated category starts active regardless of the template.
            c.setActive(true);
            // Post-increment stores the current value, then advances, so the first entry gets
            // exactly sortOrderStart.
            c.setSortOrder(order++);
            list.add(c);
        }
        // List order and sortOrder values agree, so the caller can save them in either order
        // without reordering.
        return list;
    }
}
