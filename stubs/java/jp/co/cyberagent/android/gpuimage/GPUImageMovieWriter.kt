// Stand-in for GPUImage's movie writer, which no served GPUImage has: encoding a video needs the
// GPU and a hardware encoder. It keeps what it is given and writes no video.
package jp.co.cyberagent.android.gpuimage

class GPUImageMovieWriter : GPUImageFilter() {

    var outputPath: String? = null
        private set
    var isRecording = false
        private set
    var recordingFilter: GPUImageFilter? = null
        private set
    var imageOrientation = 0
        private set

    fun startRecording(path: String) {
        outputPath = path
        isRecording = true
    }

    fun stopRecording() {
        isRecording = false
    }

    fun setFilter(filter: GPUImageFilter) {
        recordingFilter = filter
    }

    fun setImageOrientation(degrees: Int) {
        imageOrientation = degrees
    }
}
