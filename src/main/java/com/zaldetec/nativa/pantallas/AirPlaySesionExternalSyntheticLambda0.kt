package com.zaldetec.nativa.pantallas
