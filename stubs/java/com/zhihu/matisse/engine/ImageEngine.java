// Stand-in for Matisse's ImageEngine (com.zhihu:matisse, not served here): the image loader Matisse's
// gallery draws thumbnails with. The system picker draws its own, so nothing is asked of it.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
