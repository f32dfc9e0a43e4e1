package com.obdenor.basketcoach.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

// SKELETON: to be written (issue 6).
@ParseClassName("Player")
public class Player extends ParseObject {
}
