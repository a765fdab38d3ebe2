package com.bralaria.pos.ui.controllers;

import javafx.scene.Node;

/** A nav entry: label, icon, accent color, and hosted node. */
record NavItem(String label, String icon, String color, Node section) {}
