// Stand-in for Matisse's PicassoEngine (com.zhihu:matisse, not served here): the Picasso-backed
// ImageEngine the app hands to the picker.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class PicassoEngine implements ImageEngine {
}
