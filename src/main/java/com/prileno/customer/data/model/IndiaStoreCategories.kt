/*
 * Holds a fixed list of twelve product categories and a case-insensitive lookup over them. The
 * list is built once, when the object is first used, and nothing changes it afterward. findByName
 * checks every entry in list order and compares the argument with both the display name and the
 * id. It returns the first entry where either one matches, or null if none does. For example,
 * "pooja" finds the "Essential Goods" entry through its id, and "ESSENTIAL GOODS" finds the same
 * entry through its name. Only the pharmacy entry sets isPrescriptionRestricted; every other entry
 * leaves it at its default of false.
 */
package com.prileno.customer.data.model

import androidx.compose.ui.graphics.Color

/**
 * The fixed list of store categories. All are product-based.
 */
object IndiaStoreCategories {
    /**
     * Each id is distinct, each name is distinct, and no name equals another entry's id, even
     * ignoring case, so findByName can match at most one entry. One case to watch is "sweets": it
     * matches the "Sweets & Snacks" entry only through its id, because the name comparison needs
     * the whole string to be equal. If a new entry's name matches an existing id, the lookup
     * returns whichever of the two comes first in this list. Each accentColor is a 32-bit ARGB
     * value, and the leading 0xFF gives full opacity. Each hindiTitle value is also what the
     * category exposes as its subtitle.
     */
    val ALL = listOf(
        IndiaCategory(
            id = "grocery",
            name = "Grocery",
            icon = "🌾",
            hindiTitle = "Grocery & Provisions",
            tagline = "Flour, Lentils, Rice, Spices, Cooking Oil & Essentials",
            accentColor = Color(0xFFF59E0B),
            popularItems = listOf("10kg Whole Wheat Flour", "5kg Basmati Rice", "1L Mustard Oil", "1kg Yellow Lentils", "1kg Table Salt")
        ),
        IndiaCategory(
            id = "dairy",
            name = "Dairy",
            icon = "🥛",
            hindiTitle = "Dairy & Bakery",
            tagline = "Fresh Milk, Bread, Curd, Cottage Cheese, Butter & Eggs",
            accentColor = Color(0xFF38BDF8),
            popularItems = listOf("1L Fresh Milk", "1 Pack White Bread", "200g Fresh Cottage Cheese", "6 Fresh Eggs", "400g Yogurt / Curd")
        ),
        IndiaCategory(
            id = "pharmacy",
            name = "Pharmacy",
            icon = "💊",
            hindiTitle = "Pharmacy & Healthcare",
            tagline = "OTC Wellness, First Aid & Prescriptions",
            accentColor = Color(0xFF10B981),
            popularItems = listOf("Paracetamol 650", "Band-Aid Strips", "Antiseptic Liquid 100ml", "ORS Electrolyte Sachet", "Vaporub Balm"),
            isPrescriptionRestricted = true
        ),
        IndiaCategory(
            id = "vegetables",
            name = "Vegetables",
            icon = "🥦",
            hindiTitle = "Fresh Fruits & Vegetables",
            tagline = "Potatoes, Onions, Tomatoes & Fresh Farm Greens",
            accentColor = Color(0xFF22C55E),
            popularItems = listOf("2kg Potatoes", "1kg Onions", "1kg Tomatoes", "1 Bunch Fresh Coriander")
        ),
        IndiaCategory(
            id = "pooja",
            name = "Essential Goods",
            icon = "🪔",
            hindiTitle = "Essential Goods & Incense",
            tagline = "Pure Camphor, Incense Sticks, Clarified Butter & Wicks",
            accentColor = Color(0xFFEC4899),
            popularItems = listOf("Pure Camphor Pack", "Sandalwood Incense Box", "Clarified Butter 200g", "Cotton Wicks")
        ),
        IndiaCategory(
            id = "sweets",
            name = "Sweets & Snacks",
            icon = "🍬",
            hindiTitle = "Sweets & Confectionery",
            tagline = "Fresh Savories, Pastries, Sweets & Snacks",
            accentColor = Color(0xFFF97316),
            popularItems = listOf("Fresh Savory Pastry (4 pcs)", "Cashew Sweets 250g", "Syrup Dumplings (4 pcs)", "Crispy Snack Mix 400g")
        ),
        IndiaCategory(
            id = "stationery",
            name = "Stationery",
            icon = "📚",
            hindiTitle = "Books & Stationery",
            tagline = "Notebooks, Pens, Registers, A4 Paper & Office Supplies",
            accentColor = Color(0xFF8B5CF6),
            popularItems = listOf("Hardcover Notebook (200p)", "Blue Ball Pens (5 pcs)", "A4 Paper Ream", "Highlighter Set")
        ),
        IndiaCategory(
            id = "meat",
            name = "Meat & Poultry",
            icon = "🍗",
            hindiTitle = "Fresh Poultry & Fish",
            tagline = "Hygienic fresh chicken, mutton & river fish",
            accentColor = Color(0xFFEF4444),
            popularItems = listOf("1kg Fresh Curry Cut Chicken", "500g Fresh Cut Fish", "500g Fresh Mutton")
        ),
        IndiaCategory(
            id = "hardware",
            name = "Hardware",
            icon = "💡",
            hindiTitle = "Electrical & Hardware",
            tagline = "LED Bulbs, Extension Boards, Tapes, Screws & Tools",
            accentColor = Color(0xFFEAB308),
            popularItems = listOf("9W LED Bulb", "Insulation Tape Roll", "3-Pin Power Plug", "Teflon Sealing Tape")
        ),
        IndiaCategory(
            id = "electronics",
            name = "Mobile & Accessories",
            icon = "📱",
            hindiTitle = "Mobile Accessories",
            tagline = "Cables, Fast Chargers, Earphones & Screen Protectors",
            accentColor = Color(0xFF06B6D4),
            popularItems = listOf("Type-C Fast Charging Cable", "Wired Earphones", "OTG Adapter", "20W Power Adapter")
        ),
        IndiaCategory(
            id = "clothing",
            name = "Apparel & Tailoring",
            icon = "🧵",
            hindiTitle = "Apparel & Fabrics",
            tagline = "Sewing threads, Linings, Fabric pieces & Towels",
            accentColor = Color(0xFFA855F7),
            popularItems = listOf("Cotton Bath Towel", "Sewing Thread Set", "Fabric Piece 1m", "Handkerchief Set (3 pcs)")
        ),
        IndiaCategory(
            id = "refreshments",
            name = "Refreshments",
            icon = "🥤",
            hindiTitle = "Beverages & Refreshments",
            tagline = "Cold Drinks, Mineral Water, Fresh Juices & Mint",
            accentColor = Color(0xFF14B8A6),
            popularItems = listOf("Mineral Water 1L", "Sparkling Cola 750ml", "Mixed Fruit Juice 1L", "Fresh Mint Refreshment")
        ),
    )

    /** Finds the first category whose name or id equals [name], ignoring case. */
    fun findByName(name: String): IndiaCategory? =
        ALL.find { it.name.equals(name, ignoreCase = true) || it.id.equals(name, ignoreCase = true) }
}
